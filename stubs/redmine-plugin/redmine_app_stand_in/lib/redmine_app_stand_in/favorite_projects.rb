# Stand-in (stubs/): favourite projects of the current user, as the app lists them.
# projects.json?favorited=1 lists only them; project[is_favorited]=true/false on a project update adds or drops one.
module RedmineAppStandIn
  module FavoriteProjects
    def self.prepended(base)
      base.before_action :filter_favorited, only: :index
      base.before_action :update_favorited, only: :update
    end

    private

    # Narrows the list with Redmine's own project filter; no favourites match no project.
    def filter_favorited
      return unless params[:favorited] == '1'

      params[:id] = FavoriteProject.where(user_id: User.current.id).pluck(:project_id).join('|').presence || '0'
    end

    def update_favorited
      value = params[:project] && params[:project][:is_favorited]
      return if value.nil?

      favorite = FavoriteProject.find_or_initialize_by(user_id: User.current.id, project_id: @project.id)
      value.to_s == 'true' ? favorite.save : favorite.destroy
    end
  end
end
