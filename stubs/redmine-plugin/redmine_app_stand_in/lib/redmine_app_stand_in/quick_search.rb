# Stand-in (stubs/): the app's text search of issues and projects, issues.json?easy_query_q=... and
# projects.json?easy_query_q=...: lists those whose subject (issues) or name (projects) contains the text,
# through Redmine's own filters.
module RedmineAppStandIn
  module QuickSearch
    def self.prepended(base)
      base.before_action :filter_quick_search, only: :index
    end

    private

    def filter_quick_search
      text = params[:easy_query_q].to_s.strip
      return if text.empty?

      params[self.class == IssuesController ? :subject : :name] = "~#{text}"
    end
  end
end
