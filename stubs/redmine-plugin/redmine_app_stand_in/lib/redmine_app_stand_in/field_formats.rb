# Stand-in (stubs/): custom field formats whose values are contact or deal ids, which the app resolves
# through contacts/{id}.json and deals/{id}.json.
module RedmineAppStandIn
  module FieldFormats
    class ContactFormat < Redmine::FieldFormat::RecordList
      add 'contact'

      def possible_values_options(custom_field, object=nil)
        possible_values_records(custom_field, object).map {|record| [record.to_s, record.id.to_s]}
      end

      def possible_values_records(custom_field, object=nil)
        target_class.order(:id).to_a
      end
    end

    class CompanyFormat < ContactFormat
      add 'company'

      def target_class
        Contact
      end

      def possible_values_records(custom_field, object=nil)
        Contact.where(is_company: true).order(:id).to_a
      end
    end

    class DealFormat < ContactFormat
      add 'deal'
    end
  end
end
