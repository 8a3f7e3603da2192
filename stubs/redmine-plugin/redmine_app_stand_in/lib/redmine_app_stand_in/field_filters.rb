# Stand-in (stubs/): the app's filters written as f[field]=value, issues.json?f[tracker_id]=1|3|&f[author_id]=5
# (values joined by | mean any of them; f[fixed_version_id]=o<id> is that version): each field given without
# op[field] becomes Redmine's own "is" filter, and the status any unless the filter sets status_id.
module RedmineAppStandIn
  module FieldFilters
    def self.prepended(base)
      base.before_action :translate_field_filters, only: :index
    end

    private

    def translate_field_filters
      fields = params[:f]
      return unless fields.is_a?(ActionController::Parameters)

      operators = params[:op] || {}
      values = params[:v] || {}
      fields.each_pair do |field, value|
        next if operators[field]

        list = Array(value).flat_map {|v| v.to_s.split('|')}
        list = list.map {|v| field == 'fixed_version_id' ? v.delete_prefix('o') : v}.reject(&:blank?)
        operators[field], values[field] = '=', list if list.any?
      end
      operators['status_id'] ||= '*'
      params[:f], params[:op], params[:v] = operators.keys, operators, values
      params[:set_filter] = '1'
    end
  end
end
